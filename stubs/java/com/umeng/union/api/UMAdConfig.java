/* Stand-in for the ad network's ad request configuration (stubs/, not part of the app). */
package com.umeng.union.api;

public final class UMAdConfig {
    public final String slotId;

    private UMAdConfig(String slotId) { this.slotId = slotId; }

    public static final class Builder {
        private String slotId;

        public Builder() {}

        /** Slot ids are numbers; anything else is refused as the real console would. */
        public Builder setSlotId(String id) {
            if (id == null || !id.matches("\\d+")) throw new IllegalArgumentException("invalid slot id: " + id);
            slotId = id;
            return this;
        }

        public Builder setUserId(String id) { return this; }

        public Builder setCustomData(String json) { return this; }

        public UMAdConfig build() { return new UMAdConfig(slotId); }
    }
}
