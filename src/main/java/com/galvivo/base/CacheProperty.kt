package com.galvivo.base

/**
 * A zone-scoped store of its own file, for cached server data.
 */
class CacheProperty(propertiesFileName: String) : Property(propertiesFileName)
