/* Shows, hides and collapses the layout's panels from menu links. */
var Visibility = {
    /* state "show" or "hide" forces it; any other state toggles it. */
    toggleVisibility: function (id, state) {
        var element = document.getElementById(id);
        if (!element) {
            return;
        }
        var hidden = element.style.display == "none";
        if (state == "show" || (state != "hide" && hidden)) {
            element.style.display = "";
        } else {
            element.style.display = "none";
        }
    },
    /* Collapses an expanded sidebar and expands a collapsed one, with its slider. */
    toggleSidebar: function (id) {
        var sidebar = document.getElementById(id);
        if (!sidebar) {
            return;
        }
        var collapsed = /(^|\s)collapsed(\s|$)/.test(sidebar.className);
        var from = collapsed ? "collapsed" : "expanded", to = collapsed ? "expanded" : "collapsed";
        sidebar.className = (sidebar.className.replace(/(^|\s)(collapsed|expanded)(\s|$)/g, " ") + " " + to).replace(/^\s+/, "");
        var slider = document.getElementById(id + "Slider");
        if (slider) {
            slider.className = slider.className.replace(from, to);
        }
    }
};
