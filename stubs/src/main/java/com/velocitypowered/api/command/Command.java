// Stand-in for Velocity's Command, not the real API.
package com.velocitypowered.api.command;

public interface Command {}
