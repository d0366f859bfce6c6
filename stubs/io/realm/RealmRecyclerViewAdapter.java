// Stand-in for io.realm:android-adapters' RealmRecyclerViewAdapter (goes with the Realm stand-in; not
// served): a RecyclerView adapter over an OrderedRealmCollection. With autoUpdate, while attached to a
// RecyclerView, it listens to its RealmResults and refreshes the whole list when they change.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();
    private OrderedRealmCollection<T> data;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        listen(data, true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        listen(data, false);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int index) {
        return data == null ? null : data.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return data;
    }

    /** Shows another collection, listening to it instead of the old one. */
    public void updateData(OrderedRealmCollection<T> data) {
        listen(this.data, false);
        listen(data, true);
        this.data = data;
        notifyDataSetChanged();
    }

    private void listen(OrderedRealmCollection<T> collection, boolean on) {
        if (autoUpdate && collection instanceof RealmResults) {
            RealmResults<T> results = (RealmResults<T>) collection;
            if (on) {
                results.addChangeListener(listener);
            } else {
                results.removeChangeListener(listener);
            }
        }
    }
}
