/*
 * Orders route, source and score triples by their score, highest first, so the best-quality
 * candidates come first.
 */
package com.obnedor.provider.standard

import com.obnedor.core.model.PlayableSource
import com.obnedor.provider.standard.UnifiedProvider.Route

internal class QualityScoreDescending : Comparator<Triple<Route, PlayableSource, Int>> {
    override fun compare(
        a: Triple<Route, PlayableSource, Int>,
        b: Triple<Route, PlayableSource, Int>
    ): Int = compareValues(b.third, a.third)
}
