/*
 * Hosts a CropView for one image of the shared MorphDoc and hands that image back to the caller.
 * The image is picked by the "image_index" extra. onCreate gives the view its activity before
 * setIndex, so that setIndex can pass the activity to Utils.showError if the bitmap cannot be
 * loaded. The Done menu item packs the MorphImage for that index, and the index itself, into the
 * result Intent and finishes.
 */
package com.calroren.facemorphing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CropActivity extends AppCompatActivity {
	int 				mIndex;
	boolean             mOnlyCrop;
	CropView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mView = findViewById(R.id.imageView);
		mView.setActivity(this);

		Intent intent = getIntent();
		mIndex = intent.getIntExtra("image_index", 0);
		// Missing extra means crop mode: the view shows the image rectangle with corner handles.
		mOnlyCrop = intent.getBooleanExtra("only_crop", true);
		mView.setIndex(mIndex);
		mView.setOnlyCrop(mOnlyCrop);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_editface, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (processCommand(item.getItemId()))
			return true;

		return super.onOptionsItemSelected(item);
	}

	private boolean processCommand(int item_id) {
		switch (item_id)
		{
			case R.id.done:
				done();
				return true;
		}

		return false;
	}

	private void done()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Stored with putSerializable under "mi", so MorphImage has to be Serializable for this
		// bundle to be built.
		bundle.putSerializable("mi", MorphDoc.getInstance().getMorphImage(mIndex));
		bundle.putInt("index", mIndex);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

}
