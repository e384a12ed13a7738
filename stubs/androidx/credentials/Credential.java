/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public final String getType() { return type; }

    public final Bundle getData() { return data; }
}
