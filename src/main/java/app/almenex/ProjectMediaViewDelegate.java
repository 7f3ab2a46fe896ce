/*
 * Keeps the owning ProjectMediaView and the button handed to the constructor. Of the four popover
 * callbacks, only the one that runs after dismissal does anything, so the button stays selected
 * for the whole time the popover is on screen.
 */
package app.almenex;

import popover.PopoverView;

import com.welvilin.stopmotionstudio.ui.CATextButton;

/**
 * Restores the Add button's unselected state when the add-media popover closes; the other
 * callbacks need no action.
 */
class ProjectMediaViewDelegate implements PopoverView.PopoverDelegate {

    final CATextButton button;
    final ProjectMediaView owner;

    ProjectMediaViewDelegate(ProjectMediaView owner, CATextButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void popoverWillShow(PopoverView popover) {
    }

    @Override
    public void popoverWillDismiss(PopoverView popover) {
    }

    @Override
    public void popoverDidShow(PopoverView popover) {
    }

    @Override
    public void popoverDidDismiss(PopoverView popover) {
        this.button.setSelected(false);
    }
}
