/*
 * Builds a screen whose RecyclerView lays items out in columns, with the column count read from
 * the dashboard_column_count integer resource. Subclasses extend it and can read the
 * activity_class_names string array. No adapter is set here.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose content is a RecyclerView laid out in columns by ColumnGridLayoutManager, above
 * the banner layout contentAdLayout.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recycler);
    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    // The count is a resource, so it can differ by configuration qualifier such as screen width.
    // The layout must already be set at this point, because findViewById searches the content
    // view.
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_column_count)));
  }

  /**
   * The app's activity class names, each relative to the package.
   */
  protected String[] getActivityClassNames()
  {
    return getResources().getStringArray(R.array.activity_class_names);
  }
}
