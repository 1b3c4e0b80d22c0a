package ie.velvinor.lx.widgets;

/**
 * Holds the QuickAction an action item was shown in, so that the item's listener can close it.
 */
public interface QuickActionWrapper {

	void dismiss();

	void setQuickAction(QuickAction quickAction);
}
