/*
 * Fetches policies: it passes UserDetails to PoliciesNetworkService.getPolicies and registers a
 * Gson converter. BaseRequest then delivers the parsed Policies to the listener.
 */
package com.vellerio.ips.network;

import com.vellerio.ips.models.UserDetails;
import com.vellerio.ips.network.services.PoliciesNetworkService;
import com.vellerio.ips.policy.model.Policies;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PoliciesRequest extends BaseRequest<UserDetails, Policies, PoliciesNetworkService> {
    private static final String TAG = "PoliciesRequest";

    @Override
    Call<Policies> executeRequest(PoliciesNetworkService service, UserDetails details) {
        return service.getPolicies(details);
    }

    @Override
    Class<PoliciesNetworkService> getServiceClazz() {
        return PoliciesNetworkService.class;
    }

    @Override
    Retrofit.Builder addConverterFactory(Retrofit.Builder retrofit) {
        // Without a converter, Retrofit cannot turn the JSON body into Policies. The default Gson
        // instance made by create() ignores Expose annotations and leaves null fields out.
        retrofit.addConverterFactory(GsonConverterFactory.create());
        return retrofit;
    }
}
