/*
 * Handles the outcome of a share action for a view: success does nothing, and errors are shown
 * through AppUtils.showError using the view's context.
 */
package app.share;

import app.core.AppUtils;

class ErrorHandler implements ShareAction.ShareActionListener{

    final ShareView view;

    ErrorHandler(ShareView view){
        this.view = view;
    }

    @Override
    public void onSuccess(String a_path) {

    }

    @Override
    public void onError(Exception ex) {
        AppUtils.showError(this.view.getContext(), ex, "Share", 166);
    }
}
