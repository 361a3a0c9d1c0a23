# Sourced by TRAD when R starts (R/RInteractive.java).

# Change the working directory of R; called with TRAD's working directory.
Setwd <- function(dir) {
	invisible(setwd(dir))
}

# Installed packages for the package dialog (R/Packages.java):
# list(names, titles, index of the library (from 1), library paths).
packages <- function() {
	libs <- .libPaths()
	ip <- installed.packages(lib.loc = libs, fields = "Title")
	title <- ip[, "Title"]
	title[is.na(title)] <- ""
	list(as.character(ip[, "Package"]), as.character(title),
		as.integer(match(ip[, "LibPath"], libs)), libs)
}
