/*
 * Settings screen whose rows each open a dialog built by showDialog: change password, default lot,
 * contract list, and a hidden language row. Values live in the app's private FxClientApp
 * SharedPreferences; onCreateView fills the row labels from them and the dialogs write back on OK.
 * A password change is checked locally, then sent through app.sendCommand. Only one dialog is held
 * at a time: showDialog dismisses the previous one, and its dismiss listener clears the row
 * highlight and dialogType.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.NamedValue;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.common.ui.DecimalInputFilter;
import com.briveren.android.fxtrader.common.ui.DragNDropListView;
import com.briveren.android.fxtrader.common.ui.SelectableListAdapter;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SettingFragment extends Fragment {
	
    /**
     * Kind of the open dialog as passed to showDialog: 1 password, 2 default lot, 3 contract list,
     * 4 language; -1 when none is open, restored by the dismiss listener.
     */
    private int 		  		dialogType 			= -1;
	
	private FxClientApp 		app		 			= null;
 	private TextView			lotText				= null;
  	private TextView			contractCountText	= null;
  	private TextView			languageText		= null;	
    private View				settingsView 		= null;
    private Dialog				dialog				= null;
    private View 				selectedRow			= null;
    /**
     * Minimum new-password length; changePassword applies the check only when this is above zero,
     * so -1 disables it.
     */
    protected int				minLength			= -1;
    private String				selectedContracts	= null;
    private String				pendingContracts	= null;
    /**
     * selectedCount and totalCount feed the "selected / total" label written after a save or
     * toggle.
     */
    private int					selectedCount		= 0;
    private int					totalCount			= 0;
    /**
     * What the select button does next: true means the next press selects every contract, false
     * that it clears them.
     */
    private boolean				selectAll			= false;
    private Button				selectButton		= null;
	private SelectableListAdapter 	reorderAdapter  = null;
	private List<NamedValue> 	contractItems		= null;
	private SearchView			searchView			= null;
	private SharedPreferences 	prefs         		= null;
	
	/**
	 * Builds but does not show the dialog; callers look up their own views, attach the OK handler
	 * and then call show.
	 */
	private void showDialog(int dialogType, int layout, int titleResId,
			boolean cancelVisible) {
		dismissDialog();

		this.dialogType = dialogType;

		dialog = new Dialog(getActivity(), R.style.MyDialog);

		// Window features must be requested before content is set, so this call has to precede
		// setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView title = (TextView) dialog.findViewById(R.id.lblTitle);
		title.setText(getResources().getString(titleResId));

		DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				highlightRow(null);
				SettingFragment.this.dialogType = -1;
			}
		};

		dialog.setOnDismissListener(listener);

		// Dialogs shown without cancelVisible get no click handler on btnCancel here.
		if (cancelVisible) {
			Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog();
				}
			});
		}
	}

	/**
	 * With a view, paints it with the selected colour and remembers it; with null, restores the
	 * main colour on the remembered row and forgets it, or does nothing if none is remembered. A
	 * new view does not repaint the previously remembered one.
	 */
	private void highlightRow(View v)
	{
		View to				= null;
		
		if (v != null)
		{
			to = v;
			to.setBackgroundColor(getResources().getColor(R.color.selected_row_bgcolor));
		}
		else if (selectedRow != null){
		
			to = selectedRow;
			to.setBackgroundColor(getResources().getColor(R.color.main_bgcolor));
			to = null;
		}
		else
			return;
		
		selectedRow = to;
	}
	
	/**
	 * Plain alert titled with msg_401 and a single OK button that closes it.
	 */
	private void showAlert(String strMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog ad = builder.create();
		ad.setTitle(getResources().getString(R.string.msg_401));
		ad.setMessage(strMessage);
		ad.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.show();
	}

	/**
	 * Checks run in order and the first failure is shown in an alert while the dialog stays open:
	 * no saved password gives msg_403, an empty new password msg_402, an old password differing
	 * from the saved one msg_403, a new one equal to the saved one msg_406, and a confirm mismatch
	 * or, with minLength 6, a five-character new password msg_402.
	 */
	private void changePassword(String oldPW, String newPW, String confirmPW) {
		String message = null;
		
		String savedPassword=prefs.getString("Password","");

		if (savedPassword != null && savedPassword.length() > 0) {
			if (newPW != null && newPW.length() > 0) {
				if (!savedPassword.equals(oldPW)) {
					message = getResources().getString(R.string.msg_403);
				} 
				else if (savedPassword.equals(newPW)) {
					message = getResources().getString(R.string.msg_406);
				} 
				else if (!confirmPW.equals(newPW)
						|| (minLength > 0 && newPW.length() < minLength)) {
				
					message = getResources().getString(R.string.msg_402);
				} 
				else {
					// On success the old and new passwords go out through app.sendCommand, the new
					// one is kept under tPassword while Password is left as it was, and the dialog
					// closes.
					PropertyStore store = new PropertyStore(2, 46);
					store.addEntry("opwd", oldPW);
					store.addEntry("npwd", newPW);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("tPassword",newPW);
					editor.commit();

					app.sendCommand(store);
					dismissDialog();
					return;
				}
			} else
				message = getResources().getString(R.string.msg_402);
		} else
			message = getResources().getString(R.string.msg_403);

		showAlert(message);
	}
	/**
	 * Nulling the field makes a second call do nothing.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	/**
	 * Commits the lot, then rereads it so the label shows what was stored, passed through the same
	 * rounding formatter as onCreateView.
	 */
	private void saveDefaultLot(String lot){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DefaultLotSetting", lot);
		editor.commit();
		lotText.setText(CommonUtils.formatStringRounded(prefs.getString("DefaultLotSetting", "1.0"), 1, 1));
	}
	
	private void showContractList(){
		showDialog(3, R.layout.setting_contract, R.string.list_setting, false);
		if(dialog!=null){
			Button ok = (Button) dialog.findViewById(R.id.btnOk);
			selectButton=(Button) dialog.findViewById(R.id.btnSelect);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					StringBuffer 	strBuffer   = new StringBuffer();
					// joinSelectedKeys fills the buffer with the selected keys and returns their
					// count; the adapter is then released, since each opening of the list builds a
					// new one.
					selectedCount   			= reorderAdapter.joinSelectedKeys(strBuffer);
					selectedContracts			= strBuffer.toString();
					strBuffer.setLength(0);
					reorderAdapter				= null;
					// An empty selection is not written by saveSelectedContracts, so confirming
					// with nothing selected keeps whatever the preferences already hold.
					saveSelectedContracts();
					dismissDialog();
				}
			});
			
			selectButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					toggleSelectAll();				
				}
			});
			
			if(searchView!=null){
				searchView.setOnQueryTextListener(new SearchView.c() {
					
					@Override
					public boolean a(String query) {
						return false;
					}
					
				});
			}

			int	 listCount			= 0;
			// The user's saved list, when not empty, decides which contracts start selected and in
			// what order; otherwise every contract starts selected.
			String 			allContracts	= prefs.getString("AllContractList", "");
			String 			userContracts	= prefs.getString("UserContractList", "");
		    String 			items	= "";	
			
			// make list

		    if (userContracts != null && userContracts.length() > 0)
		    	items = userContracts;
		    else
		    	items = allContracts;
					
			// split takes a regular expression, so the pipe must be escaped; an empty preference
			// splits to one empty string, which the length checks skip.
			String[] allContract	= allContracts.split("\\|");
			String[] allSelContract	= items.split("\\|");
			LinkedHashSet<String> remaining	= new LinkedHashSet<String>();
			
			if (contractItems != null)
				contractItems.clear();
			
			contractItems = new ArrayList<NamedValue>();
						
			// make list from all contracts
			for (String key : allContract)
	    	{
				if (key != null && key.length() > 0)
				{
					remaining.add(key.trim());
					listCount++;
				}
	    	}
			
			// add item from all contracts which the user selected
			String 	selItem	= "";
			NamedValue item	= null;
			int		selCount  = 0;			
			
			// Example: AllContractList A|B|C|D and UserContractList C|A|X give C and A selected in
			// that order, then B and D unselected; X is not in the full list and is dropped.
			// totalCount is 4 and selectedCount 2.
			for (int i = 0; i < allSelContract.length; i++)
			{
				if (allSelContract[i] != null && allSelContract[i].length() > 0)
				{
					selItem	= allSelContract[i].trim();
					
					if (remaining.contains(selItem))
					{
						item = new NamedValue(selItem);
						item.setSelected(true);
						item.setValue(CommonUtils.getCurrencyName(app, selItem));
						contractItems.add(item);
						selCount++;
						remaining.remove(selItem);
					}							
				}
			}
			
			// add the rest of items from all contracts which the user did not selected
			for (String key : remaining) 
			{
				item = new NamedValue(key);
				item.setSelected(false);
				item.setValue(CommonUtils.getCurrencyName(app, key.trim()));
				contractItems.add(item);
			}
			
			remaining.clear();
			
			totalCount = listCount;
			selectedCount = selCount;
			
			DragNDropListView view	= (DragNDropListView) dialog.findViewById(android.R.id.list);
			
			reorderAdapter = new SelectableListAdapter(getActivity(), R.layout.reorder_row, R.id.selector, contractItems, R.id.reorder);
			
			view.setDragNDropAdapter(reorderAdapter);
			
			// Equal counts mean everything is selected, so the button offers to clear; otherwise
			// it offers to select all, as in the example above with 2 of 4.
			if (totalCount == selectedCount)
			{						
				selectAll		= false;			
				selectButton.setText(R.string.btn_unselect_all);
			}
			else
			{
				selectAll		= true;
				selectButton.setText(R.string.btn_select_all);
			}			
						
			dialog.show();
		}
		
	}
	
	// select all or unselect all row
	private void toggleSelectAll()
	{
		NamedValue item 		= null;	
		SharedPreferences.Editor	editor		= prefs.edit();
		
		if (selectAll)
		{
			selectedContracts = prefs.getString("AllContractList", "");
			selectedCount     = totalCount;
			
			editor.putString("UserContractList", selectedContracts);
			editor.putString("UserContractListCount", String.valueOf(totalCount));
			selectButton.setText(R.string.btn_unselect_all);
		}
		else
		{
			selectedContracts = "";
			selectedCount     = 0;
			
			editor.putString("UserContractList", "");
			editor.putString("UserContractListCount", "0");
			selectButton.setText(R.string.btn_select_all);
		}
		
		editor.commit();
		
		// Flags on the shared item list are updated in place and handed back to the adapter, which
		// is told to redraw.
		for (int i = 0; i < contractItems.size(); i++)
		{
			item = contractItems.get(i);

			if (item != null)
			{
				item.setSelected(selectAll);
				contractItems.set(i, item);
			}
		}
		
		reorderAdapter.setItems(contractItems);
		reorderAdapter.notifyDataSetChanged();
		
		selectAll = !selectAll;
		contractCountText.setText(String.valueOf(selectedCount) + " / " + String.valueOf(totalCount));
	}
	  
	  private void showChangePasswordDialog(){
		  	showDialog(1, R.layout.setting_chg_pwd, R.string.changepw,true);
			  if(dialog!=null){
					Button ok = (Button) dialog.findViewById(R.id.btnOk);
					
					ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TextView oldPW = (TextView) dialog
									.findViewById(R.id.txtOldPW);
							TextView newPW = (TextView) dialog
									.findViewById(R.id.txtNewPW);
							TextView confirmPW = (TextView) dialog
									.findViewById(R.id.txtConfirmPW);

							// changePassword decides whether the dialog closes; on a failed check
							// it stays open behind the alert.
							changePassword(oldPW.getText().toString(), newPW
									.getText().toString(), confirmPW.getText()
									.toString());

						}
					});
					
					dialog.show();
			  }
	  }
	  	  
		private void showLanguageDialog(){
			showDialog(4, R.layout.setting_language, R.string.language, true);
			 if(dialog!=null){
			  Button ok = (Button)dialog.findViewById(R.id.btnOk);
			  
			  // OK only closes the dialog; nothing from the language layout is saved here.
			  ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismissDialog();
					}
				});
			  
			  dialog.show();
			 }
		}
		
		public void showDefaultLotDialog(){
			showDialog(2, R.layout.setting_default_lot, R.string.default_lot, true);
			if(dialog!=null){
				Button ok = (Button) dialog.findViewById(R.id.btnOk);
				TextView defaultLot=(TextView) dialog.findViewById(R.id.txtLot);
				
				if(defaultLot!=null){
					// The filter limits what can be typed; the field shows the stored lot through
					// the same rounding formatter as the label.
					defaultLot.setFilters(new InputFilter[]{new DecimalInputFilter(2, 1)});
					defaultLot.setText(prefs.getString("DefaultLotSetting", "1.0"));
					
					defaultLot.setText(CommonUtils.formatStringRounded(prefs.getString("DefaultLotSetting", "1.0"), 1, 1));
				}
				
				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView lot = (TextView) dialog.findViewById(R.id.txtLot);
						
						// The typed text is rounded before saving, so the preference holds the
						// formatted form.
						saveDefaultLot(CommonUtils.formatStringRounded(lot.getText().toString(), 1, 1));
						
						dismissDialog();
				
					}
				});
				
				dialog.show();
			}
		}

		// save selected contract list
		  private void saveSelectedContracts()
		  {
			// A non-empty string and a positive count are both required; otherwise neither the
			// preferences nor the label change.
			if (selectedContracts != null && selectedContracts.length() > 0
				&& selectedCount > 0)
			{
				SharedPreferences.Editor edit = prefs.edit();
				
				// save to preferences
				edit.putString("UserContractList", selectedContracts);
				edit.putString("UserContractListCount", String.valueOf(selectedCount));
				edit.commit();
				
				contractCountText.setText(String.valueOf(selectedCount) + " / " + String.valueOf(totalCount));
			}  
		  }  

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        Log.d( "FxClientApp", "SET : onAttach" );
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 
	     // app and prefs are set here, before onCreateView reads the stored values.
	     app = (FxClientApp)getActivity().getApplicationContext();
	     prefs = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);

	     Log.d( "FxClientApp", "SET : onCreate" );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
	    Log.v( "FxClientApp", "SET : onCreateView()" );
	    
	    if (container == null)
		{
		    return null;
		}
		
		settingsView = inflater.inflate(R.layout.setting, container, false);
	  	lotText = (TextView)settingsView.findViewById(R.id.txtDefaultLot);
	  	lotText.setText(CommonUtils.formatStringRounded(prefs.getString("DefaultLotSetting", "1.0"), 1, 1));

	  	contractCountText = (TextView)settingsView.findViewById(R.id.txtListSetting);
	  	// Both counts come straight from string preferences; this fragment writes
	  	// UserContractListCount, while AllContractListCount is only read here.
	  	contractCountText.setText(prefs.getString("UserContractListCount", "0") +
	  		" / " + prefs.getString("AllContractListCount", "0"));  	
	  	
	  	int language =prefs.getInt("LanguageSetting", 0); 
	  	
	  	languageText=(TextView) settingsView.findViewById(R.id.txtLanguage);
	  	
	  			// Language values outside 0 to 2 leave the label as the layout defines it.
	  			switch(language){
		  		case 0:  languageText.setText(getResources().getString(R.string.english));break;
		  		case 1:  languageText.setText(getResources().getString(R.string.simp_chi));break;
		  		case 2:  languageText.setText(getResources().getString(R.string.trad_chi));break;		  		  
	  	}
	  	
	  	((TableRow) settingsView.findViewById(R.id.rowChangePW)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row handler opens its dialog, then highlights the tapped row until that
				// dialog's dismiss listener clears it.
				showChangePasswordDialog();
				highlightRow(v);
			}
		});
	  	
		((TableRow) settingsView.findViewById(R.id.rowDefaultLot)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDefaultLotDialog();
				highlightRow(v);
			}
		});
		
		((TableRow) settingsView.findViewById(R.id.rowListSetting)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContractList();
				highlightRow(v);
			}
		});
		
		TableRow languageRow=(TableRow) settingsView.findViewById(R.id.rowLanguage);
		
		// The language row is hidden but keeps its listener, so making it visible again is enough
		// to reach the language dialog.
		languageRow.setVisibility(View.GONE);
			
		languageRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLanguageDialog();
				highlightRow(v);
			}
		});

 		return settingsView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	  
	    Log.d( "FxClientApp", "SET : onDestroy" );
	    
	    Log.d( "FxClientApp", "SET : End onDestroy" );
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// An open dialog would outlive its window's activity; its dismiss listener would run
		// after the fragment is gone, so it is dropped first.
		if (dialog != null)
			dialog.setOnDismissListener(null);
		dismissDialog();
		
		Log.d( "FxClientApp", "SET : End onDestroyView" );
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		Log.d( "FxClientApp", "SET : End onDetach " );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
        Log.d( "FxClientApp", "SET : onPause" );
	}
	
	@Override
	public void onResume()
	{
        super.onResume();
        	
        Log.d( "FxClientApp", "SET : onResume" );
	}

	@Override
	public void onStart()
	{
        super.onStart();
        
        Log.d( "FxClientApp", "SET : onStart" );
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		Log.d( "FxClientApp", "SET : onStop" );
	}
}
