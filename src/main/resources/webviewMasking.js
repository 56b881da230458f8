/* Injected by FSWebViewClient on each page finish. The lines are joined without line breaks
   before injection, so: no line comments, every statement ends with a semicolon. Positions are
   reported in page (document) coordinates, as JSON [{left, top, right, bottom}, ...]. */
if (window._4c) {
    window._4c.stopWatching();
}
window._4c = (function () {
    var rate = 50, inclusions = [], exclusions = [], timer = null;
    function all(selector) {
        return Array.prototype.slice.call(document.querySelectorAll(selector));
    }
    function maskedRects() {
        var found = all("input, textarea, select"), excluded = [], rects = [], i, r;
        for (i = 0; i < inclusions.length; i++) {
            found = found.concat(all(inclusions[i]));
        }
        for (i = 0; i < exclusions.length; i++) {
            excluded = excluded.concat(all(exclusions[i]));
        }
        for (i = 0; i < found.length; i++) {
            if (excluded.indexOf(found[i]) >= 0 || found.indexOf(found[i]) < i) {
                continue;
            }
            r = found[i].getBoundingClientRect();
            if (r.width > 0 && r.height > 0) {
                rects.push({left: Math.round(r.left + window.pageXOffset), top: Math.round(r.top + window.pageYOffset),
                    right: Math.round(r.right + window.pageXOffset), bottom: Math.round(r.bottom + window.pageYOffset)});
            }
        }
        return JSON.stringify(rects);
    }
    return {
        init: function (captureRate) {
            rate = captureRate;
        },
        addExclusionSelector: function (selector) {
            exclusions.push(selector);
        },
        addInclusionSelector: function (selector) {
            inclusions.push(selector);
        },
        getMaskedInputs: function (callback, repeat) {
            this.stopWatching();
            callback(maskedRects());
            if (repeat) {
                timer = setInterval(function () {
                    callback(maskedRects());
                }, rate);
            }
        },
        stopWatching: function () {
            if (timer !== null) {
                clearInterval(timer);
                timer = null;
            }
        }
    };
}());
