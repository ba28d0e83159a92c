/*
 * Stand-in for androidx.databinding.DataBindingComponent (data-binding runtime, not served here):
 * the component the generated bindings hand around. No binding adapters are declared, so it has no
 * members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
