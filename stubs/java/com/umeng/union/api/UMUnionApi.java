/* Stand-in for the ad network's listener types (stubs/, not part of the app). */
package com.umeng.union.api;

public interface UMUnionApi {
    interface AdRenderListener {
        void onRenderSuccess(String slotId, Object ad);
        void onFailure(String slotId, String message);
    }

    interface AdCloseListener { void onClosed(); }

    interface RewardAdListener {
        void onReward(Boolean valid);
        void onDismissed();
        void onError(String slotId, String message);
    }
}
