/*
 * Displays one transit route option as a card: a numbered header, tag chips, a description, and a
 * list of transit steps. `SchemeStepAdapter` folds long step lists into a head, a count
 * placeholder and a tail, expanding fully when the placeholder cell is tapped. The view registers
 * itself as a data change listener on the bound route so description updates refresh the text. It
 * unregisters from the previous route on re-bind and from the current one on detach.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.DataChangeListener;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TagImageSpan;
import com.garmetro.map.view.TextAwesome;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RouteTransitSchemeView extends FrameLayout implements View.OnClickListener, DataChangeListener<DirectionRouteEntity> {

    private static String TAG = RouteTransitSchemeView.class.getSimpleName();

    private TextView indexText;
    private TextView tagsText;
    private TextView descriptionText;
    private TextAwesome fareTipIcon;
    private SchemeStepAdapter schemeAdapter;

    private Drawable tagBackground;

    private DirectionRouteEntity route;

    public RouteTransitSchemeView(Context context) {
        this(context, null);
    }

    public RouteTransitSchemeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteTransitSchemeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_route_transit_scheme, this);

        // The tag background is loaded once and set to alpha 92 out of 255. The same drawable
        // instance is passed to every tag span.
        tagBackground = ContextCompat.getDrawable(getContext(), R.drawable.view_route_scheme_tag_bg);
        if (tagBackground != null) {
            tagBackground.setAlpha(92);
        }

        indexText = (TextView) findViewById(R.id.textIndex);
        tagsText = (TextView) findViewById(R.id.textTags);

        ListView schemeListView = (ListView) findViewById(R.id.listViewTransitScheme);
        // The list does not handle item clicks or selection itself. Expansion comes from the
        // listener that the fold cell installs on its own child.
        schemeListView.setClickable(false);
        schemeListView.setEnabled(false);
        schemeAdapter = new SchemeStepAdapter();
        schemeListView.setAdapter(schemeAdapter);

        descriptionText = (TextView) findViewById(R.id.textDescription);
        fareTipIcon = (TextAwesome) findViewById(R.id.fareTipQuestion);
    }

    public void setRoute(DirectionRouteEntity route, int index, boolean isExpanded) {
        // Unregisters from the previously bound route before registering with the new one.
        // Otherwise a change on the old route would overwrite the description of the new one.
        if (this.route != null) {
            this.route.removeDataChangeListener(this);
        }
        route.addDataChangeListener(this);
        this.route = route;

        setRouteDescription(route);

        // `index` is zero-based, so the first route is shown as the Chinese number for 1.
        indexText.setText(getResources().getString(R.string.activity_route_summary_index,
                CKUtil.formatIntToChinese(index + 1)));

        List<String> tags = route.getTags();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Each tag gets a span covering exactly its own characters, with the two spaces after it
        // left plain. For example, tags "A" and "BC" produce spans [0,1) and [3,5).
        for (String tag : tags) {
            ssb.append(tag);
            ssb.setSpan(new TagImageSpan(tagBackground, 12, 6, 0,
                            getResources().getColor(R.color.activity_route_summary_index_text)),
                    ssb.length() - tag.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("  ");
        }
        tagsText.setText(ssb);
        List<DirectionStep> steps = route.getTransitSteps();
        schemeAdapter.setSteps(steps, isExpanded);

        // Stores the index as an `Integer` tag, which `onClick` reads back with an int cast.
        fareTipIcon.setTag(index);
        fareTipIcon.setOnClickListener(this);
    }

    private void setRouteDescription(DirectionRouteEntity route) {
        descriptionText.setText(route.getFormattedSummaryText());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fareTipQuestion) {
            int index = (int) v.getTag();
            new StringBuilder("onClick: Tip--").append(index);
        }
    }

    public void setSchemeCellExpandListener(SchemeCellExpandListener listener) {
        schemeAdapter.setExpandListener(listener);
    }

    @Override
    public void dataChanged(DirectionRouteEntity newData) {
        setRouteDescription(newData);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (route != null) {
            route.removeDataChangeListener(this);
        }
    }

    public interface SchemeCellExpandListener {
        void onSchemeCellExpandListener();
    }

    static final class SchemeCellViewHolder extends SimpleViewHolder {
        TransitSchemeCellView cellView;

        private SchemeCellViewHolder(View itemView) {
            super(itemView);
            cellView = (TransitSchemeCellView) itemView.findViewById(R.id.transitSchemeCellView);
        }
    }

    /**
     * The display list mixes `DirectionStep` items with one `Integer` fold count. The item type is
     * decided by `instanceof`, and the two view types keep recycled step and fold cells from being
     * swapped.
     */
    static final class SchemeStepAdapter extends BaseAdapter {

        private static final int TYPE_STEP = 0;
        private static final int HEAD_COUNT = 3;
        private static final int TAIL_COUNT = 3;
        private static final int TYPE_FOLD = 1;
        private List<DirectionStep> steps;
        private List<Object> displayItems;
        private SchemeCellExpandListener expandListener;

        private SchemeStepAdapter() {
            this.steps = new ArrayList<>();
            this.displayItems = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof DirectionStep) {
                return TYPE_STEP;
            } else {
                return TYPE_FOLD;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == TYPE_STEP) {
                final SchemeCellViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_transit_scheme, parent, false);
                    holder = new SchemeCellViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (SchemeCellViewHolder) convertView.getTag();
                }

                DirectionStep step = (DirectionStep) displayItems.get(position);
                holder.cellView.setStep(step);
                // The connecting vertical line is hidden on the last item and on the step just
                // before the fold placeholder, so the line never runs into the fold cell.
                if (position + 1 == getCount() || displayItems.get(position + 1) instanceof Integer) {
                    holder.cellView.setVerticalLineVisible(false);
                } else {
                    holder.cellView.setVerticalLineVisible(true);
                }
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_transit_scheme_fold, parent, false);
                }

                // Fold cells keep no holder. The root of `cell_transit_scheme_fold` must be a
                // `TransitSchemeCellFoldView` for this cast.
                TransitSchemeCellFoldView folderView = (TransitSchemeCellFoldView) convertView;
                folderView.setFoldedNum(getItem(position).toString());
                folderView.setExpandAllStepsClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandAll();
                    }
                });
            }

            return convertView;
        }

        /**
         * The outer listener is told first. Then the display list is replaced by every stored
         * step, which removes the placeholder. A later `setSteps` call folds again unless
         * `isExpanded` is passed.
         */
        private void expandAll() {
            if (expandListener != null) {
                expandListener.onSchemeCellExpandListener();
            }

            displayItems.clear();
            displayItems.addAll(steps);
            notifyDataSetChanged();
        }

        /**
         * Steps are copied into the adapter's own list. Folding happens only when not expanded and
         * there are more than 7 steps. For example, 10 steps become the first 3, the count 4, and
         * the last 3, so the hidden count is always at least 2.
         */
        private void setSteps(List<DirectionStep> steps, boolean isExpanded) {
            this.steps.clear();
            this.steps.addAll(steps);
            displayItems.clear();
            if (isExpanded || steps.size() <= HEAD_COUNT + TAIL_COUNT + 1) {
                displayItems.addAll(steps);
            } else {
                // 头部
                for (int i = 0; i < HEAD_COUNT; i++) {
                    displayItems.add(steps.get(i));
                }
                // 折叠部分
                int foldCount = steps.size() - HEAD_COUNT - TAIL_COUNT;
                displayItems.add(foldCount);
                // 尾部
                for (int i = steps.size() - TAIL_COUNT; i < steps.size(); i++) {
                    displayItems.add(steps.get(i));
                }
            }
            notifyDataSetChanged();
        }

        private void setExpandListener(SchemeCellExpandListener expandListener) {
            this.expandListener = expandListener;
        }
    }
}
