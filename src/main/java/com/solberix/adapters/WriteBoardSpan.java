/*
 * Provides a tappable span that opens WriteBoardActivity with the randomId captured at
 * construction. It builds the intent with adapter.getContext() and starts it from adapter.context.
 */
package com.solberix.adapters;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.solberix.activities.WriteBoardActivity;

class WriteBoardSpan extends ClickableSpan {
  final ChatroomMessageAdapter adapter;
  final String randomId;

  WriteBoardSpan(ChatroomMessageAdapter adapter, String randomId) {
    this.adapter = adapter;
    this.randomId = randomId;
  }

  @Override
  public void onClick(View tv) {
    Intent i = new Intent(adapter.getContext(), WriteBoardActivity.class);
    i.putExtra("randomId", randomId);
    adapter.context.startActivity(i);
  }
}
