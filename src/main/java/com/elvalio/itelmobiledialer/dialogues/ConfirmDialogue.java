package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lets the user pick one number of a contact. "ListOfNumbers" holds "PhoneList": entry 0 the
 * contact's name (the title), then its numbers. The pick returns with the caller's "Action" as
 * "Return Action" and the number as "NumberPicked".
 */
public class ConfirmDialogue extends Activity implements AdapterView.OnItemClickListener {
	private List<String> numbers;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> phoneList = (List<String>) getIntent().getBundleExtra("ListOfNumbers").getSerializable("PhoneList");
		setTitle(phoneList.get(0));
		numbers = phoneList.subList(1, phoneList.size());
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent result = new Intent();
		result.putExtra("Return Action", getIntent().getStringExtra("Action"));
		result.putExtra("NumberPicked", numbers.get(position));
		setResult(RESULT_OK, result);
		finish();
	}
}
