package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * The application and the machine it runs on: the workbench's name, version and data folder, the Java runtime and
 * operating system, and the memory in use, free to the heap and at most available, in bytes.
 */
public class InformationServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		Runtime runtime = Runtime.getRuntime();
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("application", "version", "data-dir", "java", "os", "processors", "memory-used",
				"memory-free", "memory-max");
		builder.link(List.of("info"));
		builder.result(appConfig.getLongName(), appConfig.getVersion(), appConfig.getDataDir().getPath(),
				System.getProperty("java.vm.name") + " " + Runtime.version() + " (" + System.getProperty("java.vendor")
						+ ")",
				System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
						+ System.getProperty("os.arch") + ")",
				runtime.availableProcessors(), runtime.totalMemory() - runtime.freeMemory(), runtime.freeMemory(),
				runtime.maxMemory());
		builder.end();
	}
}
