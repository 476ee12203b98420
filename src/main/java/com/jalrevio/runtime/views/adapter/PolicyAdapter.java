/*
 * Shows policy agreements in a RecyclerView as focusable, underlined links. Each row inflates
 * item_policy_text and is rescaled once when its holder is made. On bind, the agreement's url is
 * stored in the TextView's tag, and a click reads that tag back and passes it to the listener. The
 * adapter keeps the list it is given, so changes to that list show only after RecyclerView's
 * notify calls.
 */
package com.jalrevio.runtime.views.adapter;

import android.content.res.ColorStateList;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrevio.runtime.model.bean.PrivacyEntity;
import com.jalrevio.runtime.utils.ScreenScaler;
import com.quark.yun.tv.R;

import java.util.List;

public class PolicyAdapter extends RecyclerView.Adapter<PolicyAdapter.PolicyViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly.
     */
    private final List<PrivacyEntity.Agreement> agreements;
    private final OnPolicyClickListener listener;

    public PolicyAdapter(List<PrivacyEntity.Agreement> agreements, OnPolicyClickListener listener) {
        this.agreements = agreements;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull PolicyViewHolder holder, int position) {
        final PrivacyEntity.Agreement agreement = agreements.get(position);
        holder.bind(agreement, listener);
    }

    @NonNull
    @Override
    public PolicyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_policy_text, parent, false);
        return new PolicyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return agreements.size();
    }

    public interface OnPolicyClickListener {

        /**
         * @param url 隐私政策的链接
         */
        void onPolicyClick(String url);

    }

    public static class PolicyViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public PolicyViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_policy);
            // Resets the shared scale to a 1920 design width before scaling, which also affects
            // every other ScreenScaler user. The view is scaled once, when it is made.
            ScreenScaler.setDesignWidth(1920F);
            ScreenScaler.scaleView(textView);
        }

        private static void dispatchClick(OnPolicyClickListener listener, View view) {
            // The url comes from the tag set in bind, so a click reports the agreement most
            // recently bound to this recycled holder.
            listener.onPolicyClick((String) view.getTag());
        }

        public void bind(PrivacyEntity.Agreement agreement, OnPolicyClickListener listener) {
            // The name is wrapped in 《》 and <u> tags so that Html.fromHtml yields an underlined
            // span; any markup inside the name is parsed as HTML too.
            final Spanned source = Html.fromHtml("《<u>" + agreement.name + "</u>》");
            textView.setText(source);
            textView.setTag(agreement.url);
            final ColorStateList stateList = ContextCompat.getColorStateList(textView.getContext(), R.color.runtime_button_text);
            textView.setTextColor(stateList);
            textView.setFocusable(true);
            textView.setBackgroundResource(R.drawable.runtime_policy_background);
            // Each bind replaces the previous click listener with one that captures the listener
            // passed in.
            textView.setOnClickListener(v -> dispatchClick(listener, v));
        }


    }

}
