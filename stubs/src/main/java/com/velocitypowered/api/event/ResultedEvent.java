// Stand-in for Velocity's ResultedEvent, not the real API.
package com.velocitypowered.api.event;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {

        boolean isAllowed();
    }

    final class ComponentResult implements Result {

        private final Component reason;

        private ComponentResult(Component reason) { this.reason = reason; }

        public static ComponentResult allowed() { return new ComponentResult(null); }

        public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }

        @Override
        public boolean isAllowed() { return reason == null; }

        /**
         * Null when allowed, unlike Velocity, which returns an Optional.
         */
        public Component getReasonComponent() { return reason; }
    }
}
