package com.zallavia.pcbd.dao;

/**
 * Devices. Its holder calls no method on it, so it is the type alone.
 */
public class DeviceDao {
}
