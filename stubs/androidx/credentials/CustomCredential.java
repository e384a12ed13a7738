/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
