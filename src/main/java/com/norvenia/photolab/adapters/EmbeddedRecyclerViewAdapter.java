/*
 * Lays out two kinds of groups in one flat list. Embedded groups sit at a fixed flat position
 * reported by getPosition, where a negative value means not placed. Every other group fills the
 * remaining slots in list order, flowing around the embedded ranges. getPositionInfo maps a flat
 * position to a group and inner position, and getPositionInfoForAdapter maps back. Failures print
 * a stack trace and return null rather than throwing.
 */
package com.norvenia.photolab.adapters;

import com.norvenia.photolab.adapters.embeddeds.EmbeddedAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EmbeddedRecyclerViewAdapter extends GroupRecyclerViewAdapter {

    private final String tag = Utils.getClassTag(EmbeddedRecyclerViewAdapter.class);

    public EmbeddedRecyclerViewAdapter(List<GroupAdapter> groupAdapters) {
        super(groupAdapters);
    }

    @Override
    protected String getLogTag() {
        return tag;
    }

    @Override
    public PositionInfo getPositionInfo(int position) {
        int gi = 0;
        int itemsCount = 0;

        for (GroupAdapter ga : groupAdapters) {
            if (ga instanceof EmbeddedAdapter) {
                EmbeddedAdapter ea = (EmbeddedAdapter) ga;
                int pos = ea.getPosition();
                if (pos >= 0) {
                    // Example: regular group A has 5 items and embedded E sits at 2 with 3 items,
                    // so the list reads A0 A1 E0 E1 E2 A2 A3 A4. Position 3 falls inside E and
                    // returns inner position 1. Position 6 misses E, and because 6 > 2, E's 3
                    // items are counted as skipped.
                    if (position >= pos && position < pos + ga.getItemCount())
                        return new PositionInfo(position, gi, ga, position - pos);

                    int gaCount = ga.getItemCount();
                    if (position > pos)
                        itemsCount += gaCount;
                }
            }
            gi++;
        }

        // embedded items placed before the position are skipped in the regular groups' flat order
        PositionInfo info = null;
        gi = 0;
        // Continuing the example, flatPos starts at 3, so position 6 gives groupPos 3, which is
        // A3.
        int flatPos = itemsCount;
        for (GroupAdapter ga : groupAdapters) {
            if (!(ga instanceof EmbeddedAdapter)) {
                int count = ga.getItemCount();
                int groupPos = position - flatPos;
                if (groupPos < count) {
                    info = new PositionInfo(position, gi, ga, groupPos);
                    break;
                }
                flatPos += count;
            }
            gi++;
        }

        if (info == null) {
            new IllegalStateException("Invalid position " + position + ", " + getDebugInfo()).printStackTrace();
        }

        return info;
    }

    @Override
    public PositionInfo getPositionInfoForAdapter(GroupAdapter groupAdapter, int innerPosition) {
        PositionInfo pi = null;
        if (groupAdapter instanceof EmbeddedAdapter) {
            EmbeddedAdapter ea = (EmbeddedAdapter) groupAdapter;
            int pos = ea.getPosition();
            // An embedded adapter that is not placed has no flat position.
            if (pos < 0) {
                return null;
            }
            int gi = 0;
            for (GroupAdapter ga : groupAdapters) {
                if (ga == groupAdapter) {
                    pi = new PositionInfo(innerPosition + pos, gi, groupAdapter, innerPosition);
                    break;
                }
                gi++;
            }
        } else {
            int gin = -1;
            int gi = 0;
            int flatPos = 0;
            List<EmbeddedAdapter> embeddedAdapters = new ArrayList<EmbeddedAdapter>(groupAdapters.size());
            for (GroupAdapter ga : groupAdapters) {
                if (ga == groupAdapter) {
                    gin = gi;
                } else if (ga instanceof EmbeddedAdapter) {
                    embeddedAdapters.add((EmbeddedAdapter) ga);
                } else if (gin < 0) {
                    flatPos += ga.getItemCount();
                }
                gi++;
            }
            if (gin >= 0) {
                // For A's inner position 3, flatPos is 3 here; E at 2 is not after it, so its 3
                // items push flatPos to 6, which matches position 6 above.
                flatPos += innerPosition;
                // moving position past the embedded adapters placed before it
                if (embeddedAdapters.size() > 0) {
                    boolean contained;
                    do {
                        contained = false;
                        // Removing the adapter and breaking out restarts the scan, because the
                        // shifted position can now reach an embedded adapter that was beyond it
                        // before. Each adapter is absorbed at most once.
                        for (EmbeddedAdapter ea : embeddedAdapters) {
                            int pos = ea.getPosition();
                            if (flatPos >= pos && pos >= 0) {
                                contained = true;
                                flatPos += ea.getItemCount();
                                embeddedAdapters.remove(ea);
                                break;
                            }
                        }
                    } while (embeddedAdapters.size() > 0 && contained);
                }

                pi = new PositionInfo(flatPos, gin, groupAdapter, innerPosition);
            }
        }

        if (pi == null) {
            new IllegalStateException("Invalid group: " + groupAdapter + ", Invalid inner position: " + innerPosition + ", " + getDebugInfo()).printStackTrace();
        }

        return pi;
    }

}
