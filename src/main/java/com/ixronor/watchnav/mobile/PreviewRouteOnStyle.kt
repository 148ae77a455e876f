package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.ActiveRoute

internal fun MainActivity.previewEnrichedRoute(enriched: ActiveRoute) {
        // Does nothing while the map style is absent; nothing retries it.
        val style = mainMap?.style ?: return
        drawRouteOnStyle(style, enriched)
    }
