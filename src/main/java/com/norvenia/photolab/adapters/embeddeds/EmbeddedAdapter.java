/*
 * Base for an adapter group that sits at one movable position, kept in position with -1 meaning
 * not placed. setPosition turns each change into the matching insert, remove or range-change
 * notice to the parent adapter.
 */
package com.norvenia.photolab.adapters.embeddeds;

import android.support.v7.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;

public abstract class EmbeddedAdapter<VH extends RecyclerView.ViewHolder> extends GroupAdapter<VH> {

    protected int position = -1;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        int curPos = this.position;
        // Any negative input is stored as -1, so -5 and -1 both mean not placed.
        this.position = position < 0 ? -1 : position;
        if(curPos != this.position) {
            if (this.position == -1) {
                super.notifyGroupItemRemoved(curPos);
            }
            else {
                if(curPos == -1) {
                    super.notifyGroupItemInserted(this.position);
                }
                else {
                    // A move covers both ends inclusively: going from 2 to 5 notifies start 2 and
                    // count 4, and going from 5 to 2 gives the same range.
                    super.notifyGroupItemRangeChanged(curPos < this.position ? curPos : this.position,
                            curPos < this.position ? (this.position - curPos + 1): (curPos - this.position + 1));
                }
            }
        }
    }

    @Override
    public String toString() {
        return getTag() + "(position=" + getPosition() + ", itemCount=" + getItemCount() + ")";
    }
}
