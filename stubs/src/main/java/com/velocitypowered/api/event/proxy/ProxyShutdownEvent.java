// Stand-in for Velocity's ProxyShutdownEvent, not the real API.
package com.velocitypowered.api.event.proxy;

public class ProxyShutdownEvent {}
