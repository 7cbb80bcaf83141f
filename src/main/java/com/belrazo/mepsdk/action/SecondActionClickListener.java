/*
 * Forwards a click to the static ActionDetailsViewHolder.onTransactionButtonBridge with the
 * holder, button, transaction, step and step action fixed at construction, plus the clicked view.
 * Apart from the bridge it calls, it has the same shape as the first and third listeners.
 */
package com.belrazo.mepsdk.action;

import android.view.View;
import android.widget.Button;

import com.belrazo.binder.model.entity.BinderTransaction;

public final class SecondActionClickListener implements View.OnClickListener {
    public final ActionDetailsViewHolder actions;

    public final Button button;

    public final BinderTransaction transaction;

    public final BinderTransaction.Step type;

    public final BinderTransaction.StepAction option;

    public SecondActionClickListener(ActionDetailsViewHolder actionDetailsViewHolder, Button button, BinderTransaction binderTransaction, BinderTransaction.Step step, BinderTransaction.StepAction stepAction) {
        this.actions = actionDetailsViewHolder;
        this.button = button;
        this.transaction = binderTransaction;
        this.type = step;
        this.option = stepAction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The view argument is the one Android reports as clicked, and it goes last, after the
        // stored values.
        ActionDetailsViewHolder.onTransactionButtonBridge(this.actions, this.button, this.transaction, this.type, this.option, view);
    }
}
