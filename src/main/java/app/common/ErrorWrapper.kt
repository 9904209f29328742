/*
 * Declares a class whose constructor takes a message string and an exception.
 */
package app.common

class ErrorWrapper (
  message : String,
  cause : Exception,
)
