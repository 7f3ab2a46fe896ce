package app.almenex;

import app.ui.popover.PopoverHelper;

import com.welvilin.stopmotionstudio.ui.CATextButton;

/**
 * Restores the Add button's unselected state when the add-media popover closes; the other
 * callbacks need no action.
 */
class AlmeNexViewDelegate implements PopoverHelper.PopoverDelegate {

    final CATextButton button;
    final AlmeNexView owner;

    AlmeNexViewDelegate(AlmeNexView owner, CATextButton button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void popoverWillShow(PopoverHelper popover) {
    }

    @Override
    public void popoverWillDismiss(PopoverHelper popover) {
    }

    @Override
    public void popoverDidShow(PopoverHelper popover) {
    }

    @Override
    public void popoverDidDismiss(PopoverHelper popover) {
        this.button.setSelected(false);
    }
}
