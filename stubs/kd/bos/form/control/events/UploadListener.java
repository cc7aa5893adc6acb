/* Stand-in for the host platform's upload listener (no event is raised here). */
package kd.bos.form.control.events;

public interface UploadListener {
}
