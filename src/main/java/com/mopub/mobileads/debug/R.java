package com.mopub.mobileads.debug;

public final class R {

    private R() {}
}
