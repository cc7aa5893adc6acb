/* Stand-in for the host platform's grid row click listener (no event is raised here). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
