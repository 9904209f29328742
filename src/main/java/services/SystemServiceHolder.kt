/*
 * Wraps a single SystemService, exposed read-only as systemService.
 */
package services

import app.system.SystemService

class SystemServiceHolder(val systemService: SystemService)
