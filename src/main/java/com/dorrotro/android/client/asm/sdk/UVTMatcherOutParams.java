/*
 * Adds the token bytes to the common matcher output; MatcherParamsHelper treats a matcher as UVT
 * when its declared output class is this type or a subclass of it.
 */
package com.dorrotro.android.client.asm.sdk;

import java.util.List;

/**
 * Output of a matcher that answers with a user verification token (UVT), which the authenticator
 * kernel checks before it uses the key.
 */
public class UVTMatcherOutParams extends IMatcher.MatcherOutParams {
    private final byte[] mUVT;

    public UVTMatcherOutParams(IMatcher.RESULT matchStatus, byte[] userId, List<IMatcher.Extension> exts, byte[] uvt) {
        super(matchStatus, userId, exts);
        mUVT = uvt;
    }

    public byte[] getUVT() {
        return mUVT;
    }
}
