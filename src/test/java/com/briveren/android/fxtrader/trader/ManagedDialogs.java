/*
 * Shadow of Activity whose two overrides pass the managed-dialog calls to Activity's own methods,
 * through a Robolectric reflector built over the real activity on every call.
 */
package com.briveren.android.fxtrader.trader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Managed dialogs run by Android's own Activity code; Robolectric's would call onCreateDialog(id) without args and not dismiss on remove. */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject private Activity real;

	@ForType(Activity.class)
	interface Framework {
		@Direct boolean showDialog(int id, Bundle args);

		@Direct void removeDialog(int id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, real).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, real).removeDialog(id);
	}
}
