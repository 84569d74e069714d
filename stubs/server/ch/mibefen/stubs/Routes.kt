// The backend stand-in's route files, installed by Stubs.start(): one call per route file.
package ch.mibefen.stubs

internal fun installRoutes(backend: BackendStub) {
    // Each route file adds a line here, e.g. `todayRoutes(backend)`.
    nutritionRoutes(backend)
    accountRoutes(backend)
    whatsNewRoutes(backend)
    trainingRoutes(backend)
    reviewRoutes(backend)
    progressRoutes(backend)
    weeklyPdfRoutes(backend)
}
