/*
 * RecyclerView adapter over an in-memory coupon list that only grows through addItem. Each row
 * binds a CouponItem's name, code and description, and enabled state drives both the look and the
 * clickability. A tap reports the row's current adapter position to the listener, and callers read
 * the coupon back through getItem.
 */
package r3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

/**
 * Lists the coupons that the server offers; a coupon that is not enabled shows dimmed and can't
 * be picked.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {
    /**
     * Only ever appended to; nothing here removes or reorders items.
     */
    private final ArrayList<CouponItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Setters return this for chaining. Name, description and enabled have no getters; the adapter
     * reads those private fields directly, as the enclosing class may.
     */
    public static class CouponItem {
        private String code;
        private String refId;
        private String name;
        private String description;
        private boolean enabled;

        public String getCode() {
            return code;
        }

        public CouponItem setCode(String code) {
            this.code = code;
            return this;
        }

        public String getRefId() {
            return refId;
        }

        public CouponItem setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public CouponItem setName(String name) {
            this.name = name;
            return this;
        }

        public CouponItem setDescription(String description) {
            this.description = description;
            return this;
        }

        public CouponItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView codeView;
        final TextView descriptionView;

        CouponViewHolder(@NonNull View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            codeView = view.findViewById(R.id.code);
            descriptionView = view.findViewById(R.id.description);
        }
    }

    public void addItem(CouponItem item) {
        items.add(item);
        // Signals just the new row, e.g. position 2 for the third item, instead of redrawing the
        // whole list.
        notifyItemInserted(items.size() - 1);
    }

    public CouponItem getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself; the parent is
        // still passed so the layout's parameters apply.
        return new CouponViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        CouponItem item = items.get(position);
        holder.nameView.setText(item.name);
        holder.codeView.setText(item.code);
        holder.descriptionView.setText(item.description);
        holder.itemView.setEnabled(item.enabled);
        // Disabled rows are drawn at half opacity.
        holder.itemView.setAlpha(item.enabled ? 1f : 0.5f);
        // Disabled rows get no click listener, so taps do nothing. For enabled rows, the position
        // is read at tap time because recycled holders can move. The item click listener must be
        // set before an enabled row is tapped.
        holder.itemView.setOnClickListener(item.enabled ? v -> listener.onItemClick(holder.getBindingAdapterPosition()) : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
