package endpoints

/** The portal's call endpoints, on the Base Retrofit. */
interface CallApi
