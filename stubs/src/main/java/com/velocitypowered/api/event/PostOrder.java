// Stand-in for Velocity's PostOrder, not the real API: handlers run in this order.
package com.velocitypowered.api.event;

public enum PostOrder { FIRST, EARLY, NORMAL, LATE, LAST }
