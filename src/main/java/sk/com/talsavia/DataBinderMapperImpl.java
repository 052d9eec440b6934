/*
 * Supplies the data binding framework with a single child mapper, the library's base-adapter
 * mapper; the static block's empty SparseIntArray holds no layout mappings.
 */
package sk.com.talsavia;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  static {
    new SparseIntArray(0);
  }

  @Override
  public List<DataBinderMapper> collectMappers() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
