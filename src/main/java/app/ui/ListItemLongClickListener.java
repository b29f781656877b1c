/*
 * On a long press, asks the adapter for the row's search arguments and opens the stock action menu
 * with them.
 */
package app.ui;

public final class ListItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    public final ApiTaskRunner adapter;
    public final BaseActivity activity;

    public ListItemLongClickListener(ApiTaskRunner adapter, BaseActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> parent, android.view.View v, int pos, long id) {
        String[] args = adapter.getSearchArgs(pos);
        // With no arguments the press is left unconsumed; otherwise the listener returns true and
        // consumes it.
        if (args == null) return false;
        AppUtils.showStockActions(activity, args[0], args[1], args[2], null);
        return true;
    }
}
