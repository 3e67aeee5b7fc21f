/*
 * Retrofit endpoint that posts the user details as a JSON body and returns a call whose response
 * is parsed into a Policies document.
 */
package com.vellerio.ips.network.services;

import com.vellerio.ips.models.UserDetails;
import com.vellerio.ips.policy.model.Policies;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PoliciesNetworkService {

    @Headers("Content-Type: application/json")
    @POST("v1/api/getPoliciesUpdate")
    Call<Policies> getPolicies(@Body UserDetails userDetails);

}
