/*
 * Only the class object is used, as a key; the private constructor keeps it from being built.
 */
package com.lorrafen.config.unity;

/**
 * Type key under which {@link ExternalConfigDeserializerV1} is registered with the config module;
 * the deserializer yields a String, so this class is never instantiated.
 */
final class ExternalConfig {

    private ExternalConfig() {
    }
}
