/*
 * Opens the stock detail page for a tapped search row, using the three strings the adapter returns
 * for that position.
 */
package app.ui;

public final class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final ApiTaskRunner adapter;
    public final BaseActivity activity;

    public ListItemClickListener(ApiTaskRunner adapter, BaseActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View v, int pos, long id) {
        String[] args = adapter.getSearchArgs(pos);
        // A row with no arguments ignores the tap.
        if (args != null) {
            AppUtils.openStockDetail(activity, args[0], args[1], args[2]);
        }
    }
}
