/*
 * Stand-in for ActionBar-PullToRefresh, not served with these classes: only the members that the app
 * calls. Collects the listener and the pullable setting, then hands them to the layout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private OnRefreshListener listener;
        private boolean allChildrenArePullable;

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            allChildrenArePullable = true;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(listener, allChildrenArePullable);
        }
    }
}
