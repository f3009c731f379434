/*
 * Built with an adapter and an id string. A tap creates the intent from adapter.getContext() and
 * starts it from adapter.context, with the id under the "randomId" key.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.activities.WriteBoardActivity;

/**
 * Opens the write board for the given random id
 */
class WriteBoardSpan2 extends ClickableSpan {

    final OneToOneMessageAdapter adapter;
    final String randomId;

    WriteBoardSpan2(OneToOneMessageAdapter adapter, String randomId) {
        this.adapter = adapter;
        this.randomId = randomId;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(adapter.getContext(), WriteBoardActivity.class);
        intent.putExtra("randomId", randomId);
        adapter.context.startActivity(intent);
    }
}
