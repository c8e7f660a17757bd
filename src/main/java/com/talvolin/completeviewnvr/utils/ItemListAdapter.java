/*
 * Shows CameraInfo items in an ArrayAdapter, one add_camera_item row per camera with its caption
 * and a snapshot thumbnail loaded through Universal Image Loader. The CVServer is passed to the
 * image downloader as its extra. The caption turns green when the application already has that
 * camera in its view.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter<CameraInfo>
{
  private final LayoutInflater li;
  private final DisplayImageOptions imageOptions;
  private final Context context;

  /**
   * Caches the row's views in its tag so that recycled rows skip findViewById.
   */
  private class ViewHolder
  {
    public TextView text;
    public ImageView image;
  }

  public ItemListAdapter(Context context, List<CameraInfo> items, CVServer cvServer)
  {
    // The resource id is 0 because getView inflates its own layout.
    super(context, 0, items);

    this.context = context;

    li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // camera_icon is shown while loading, for an empty URI and on failure; images are cached both
    // in memory and on disk.
    imageOptions = new DisplayImageOptions.Builder()
      .showStubImage(R.drawable.camera_icon)
      .showImageForEmptyUri(R.drawable.camera_icon)
      .showImageOnFail(R.drawable.camera_icon)
      .extraForDownloader(cvServer)
      .cacheInMemory()
      .cacheOnDisc()
      .build();
  }

  @Override
  public long getItemId(int position)
  {
    return getItem(position).getId();
  }

  /**
   * Ids come from CameraInfo.getId, so returning true relies on each camera keeping one distinct
   * id.
   */
  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    CameraInfo item = getItem(position);

    ViewHolder holder;
    View v = convertView;

    // A null convertView gets a new inflated row and holder; otherwise the holder is taken from
    // the recycled row's tag.
    if (v == null)
    {
      v = li.inflate(R.layout.add_camera_item, parent, false);

      holder = new ViewHolder();
      holder.text = (TextView) v.findViewById(R.id.itemCaption);
      holder.image = (ImageView) v.findViewById(R.id.itemId);

      v.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) v.getTag();
    }

    holder.text.setText(item.getCaption());

    // Mark cameras that have already been added to the view.
    if (((TouchViewMobile)context.getApplicationContext()).cameraIsInView(item))
      holder.text.setTextColor(Color.GREEN);
    else
      holder.text.setTextColor(Color.WHITE);

    // Loads into the holder's ImageView, which may belong to a recycled row, using the placeholder
    // and cache options built in the constructor.
    ImageLoader.getInstance().displayImage(item.getSnapshotURL(), holder.image, imageOptions);

    return v;
  }
}
