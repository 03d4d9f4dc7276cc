/*
 * Stand-in for androidx.databinding.DataBindingComponent (the data-binding runtime is not served). The app
 * binds with no component, so the type carries nothing.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
