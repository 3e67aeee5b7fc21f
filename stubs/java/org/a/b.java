// Stand-in for the JSON library's exception under its renamed name org.a.b: unchecked, as the
// callers expect; carries Android's org.json JSONException as its cause.
package org.a;

public class b extends RuntimeException {
    public b(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
