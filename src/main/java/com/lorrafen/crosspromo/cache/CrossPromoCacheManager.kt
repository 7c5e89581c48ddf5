package com.lorrafen.crosspromo.cache

/**
 * Implements manager that holds are operations with [CacheableCampaign].
 * It should be used to perform campaigns caching and appropriates actions with cache internal
 * state.
 */
interface CrossPromoCacheManager : CacheManagerDomainApi, CacheManagerPresentationApi
