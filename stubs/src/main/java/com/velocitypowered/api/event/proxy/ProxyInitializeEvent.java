// Stand-in for Velocity's ProxyInitializeEvent, not the real API.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {}
