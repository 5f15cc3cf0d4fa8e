package com.pelronex.google.cutememo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelronex.google.cutememo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class NoteEditingPanelBackgroundCellAdapter extends ArrayAdapter<Integer>{

	public NoteEditingPanelBackgroundCellAdapter(Context context, int resource, int textViewResourceId, List<Integer> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public NoteEditingPanelBackgroundCellAdapter(Context context, int resource, int textViewResourceId, Integer[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public NoteEditingPanelBackgroundCellAdapter(Context context, int resource, List<Integer> objects) {
		super(context, resource, objects);
	}

	public NoteEditingPanelBackgroundCellAdapter(Context context, int resource, Integer[] objects) {
		super(context, resource, objects);
	}

	public NoteEditingPanelBackgroundCellAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public NoteEditingPanelBackgroundCellAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.note_editing_panel_background_theme_cell, parent, false);
		}		

		Integer imageResource = getItem(position);

		// Use universal image loader to load image
		final String imagePath = "drawable://" + imageResource;
		// The weak reference keeps the pending load from holding the cell view alive after the
		// list lets it go.
		final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>((ImageView)convertView.findViewById(R.id.note_editing_button_background_theme_cell_image_view));
		// The view's tag names the image it is to show now; a reused cell drops an earlier load.
		imageViewReference.get().setTag(imagePath);
		// loadImage starts the load and returns at once; the bitmap reaches the view only in
		// onLoadingComplete below.
		ImageLoader loader = ImageLoader.getInstance();
		loader.loadImage(imagePath, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(imageViewReference != null && loadedImage != null){
					final ImageView imageViewByReference = imageViewReference.get();
					// The tag check drops results for a URI the view no longer shows. A null
					// bitmap or a collected view also leaves the cell unchanged.
					if(imageViewByReference != null && imagePath.equals(imageViewByReference.getTag())){
						imageViewByReference.setImageBitmap(loadedImage);
						// Clearing the reference after the bitmap is set ends this listener's link
						// to the view.
						imageViewReference.clear();
					}
				}
			}
		});

		return convertView;
	}

}
