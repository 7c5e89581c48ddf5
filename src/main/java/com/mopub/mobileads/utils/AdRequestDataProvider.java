package com.mopub.mobileads.utils;

/**
 * The source whose data an {@link AdRequestCreator} turns into ad requests.
 */
public interface AdRequestDataProvider {
}
