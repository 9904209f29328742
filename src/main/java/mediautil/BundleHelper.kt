package mediautil

/**
 * Marks the app's class loader for bundles that carry the app's parcelables: a bundle read back
 * is given this class's loader before its values are unparcelled.
 */
class BundleHelper
