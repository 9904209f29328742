package mpop

/**
 * What the devices screen does with the user's devices (list, remove), through [repository].
 */
class DeviceManager(val repository: DeviceRepository)
