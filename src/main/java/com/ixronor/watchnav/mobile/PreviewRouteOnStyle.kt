package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.ActiveRoute

internal fun MainActivity.previewEnrichedRoute(enriched: ActiveRoute) {
        // Does nothing while the map style is absent; onStyleLoaded draws the active route once it loads.
        val style = mainMap?.style ?: return
        drawRouteOnStyle(style, enriched)
    }
