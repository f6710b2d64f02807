package androidx.databinding;

/**
 * The component a binding gets its binding adapters from. This app declares no instance binding
 * adapters, so the interface has no getters; the binding compiler would write it into the app.
 */
public interface DataBindingComponent {
}
