package androidx.databinding;

/**
 * The mapper DataBindingUtil loads. It merges the app's mapper, which in turn brings in the
 * mappers it depends on, as the binding compiler would generate it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new net.elrivex.mysos.DataBinderMapperImpl());
    }
}
