// Backend replacement: a stand-in for the app's server, which can't be had. Its HTML pages.
package backend;

import java.util.Map;

/** The web app at /m/, the support page, news items and the checkout approval notice. */
final class Pages {
    private Pages() {
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:0;padding:16px;background:#111;color:#eee}"
                + "a{color:#d4af37}h1{font-size:20px}p,li{line-height:1.5}</style></head><body>" + body + "</body></html>";
    }

    /**
     * The web app: hash routes #/rank, #/signals and #/sectors; the session lives in localStorage
     * under auth_token and auth_email (the app pushes its own there and reads them back); without
     * one it shows a login form. The tab bar is #tabs, sized by --tab.
     */
    static String app() {
        return """
                <!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
                <title>Monitor</title><style>
                :root{--tab:48px}body{font-family:sans-serif;margin:0;padding:0 0 var(--tab);background:#111;color:#eee}
                header{padding:8px 12px;color:#999;font-size:13px}main{padding:0 12px}a{color:#d4af37}
                #tabs{position:fixed;left:0;right:0;bottom:0;height:var(--tab);display:flex;background:#222}
                #tabs a{flex:1;text-align:center;line-height:var(--tab);color:#999;text-decoration:none}#tabs a.on{color:#d4af37}
                table{width:100%;border-collapse:collapse}td,th{padding:6px 4px;border-bottom:1px solid #333;text-align:left;font-size:14px}
                .up{color:#2a2}.down{color:#e44}input,button{display:block;width:100%;box-sizing:border-box;margin:8px 0;padding:10px}
                </style></head><body><header id="who"></header><main id="view"></main>
                <nav id="tabs"><a href="#/rank">Rank</a><a href="#/signals">Signals</a><a href="#/sectors">Sectors</a></nav>
                <script>
                function token(){return localStorage.getItem('auth_token')}
                function esc(s){return String(s).replace(/[&<>"]/g,function(c){return '&#'+c.charCodeAt(0)+';'})}
                function call(path,opt){opt=opt||{};opt.headers={'Content-Type':'application/json'};
                  if(token())opt.headers.Authorization='Bearer '+token();
                  return fetch(path,opt).then(function(r){if(r.status==401)localStorage.removeItem('auth_token');
                    return r.json().then(function(j){j.status=r.status;return j})})}
                function pct(x){return '<span class="'+(x>=0?'up':'down')+'">'+(x>=0?'+':'')+Number(x).toFixed(2)+'%</span>'}
                function table(head,rows){return '<table><tr><th>'+head.join('</th><th>')+'</th></tr>'+rows.map(function(r){
                  return '<tr><td>'+r.join('</td><td>')+'</td></tr>'}).join('')+'</table>'}
                function login(msg){document.getElementById('view').innerHTML='<h2>Log in</h2><p>'+esc(msg||'')+'</p>'
                  +'<input id="em" type="email" placeholder="E-mail"><input id="pw" type="password" placeholder="Password">'
                  +'<button id="go">Log in</button>';
                  document.getElementById('go').onclick=function(){var em=document.getElementById('em').value.trim();
                    call('/app/auth/login',{method:'POST',body:JSON.stringify({email:em,password:document.getElementById('pw').value})})
                    .then(function(j){if(j.status!=200)return login(j.error);localStorage.setItem('auth_token',j.token);
                      localStorage.setItem('auth_email',em);render()})}}
                function render(){var route=(location.hash.split('/')[1]||'rank').split('?')[0];
                  [].forEach.call(document.querySelectorAll('#tabs a'),function(a){a.className=a.hash=='#/'+route?'on':''});
                  var who=document.getElementById('who'),view=document.getElementById('view');
                  if(!token()){who.textContent='';return login('')}
                  who.innerHTML=esc(localStorage.getItem('auth_email')||'')+' · <a href="#" id="out">Log out</a>';
                  document.getElementById('out').onclick=function(){localStorage.removeItem('auth_token');localStorage.removeItem('auth_email');render();return false};
                  view.textContent='Loading…';
                  if(route=='signals')return call('/api/app/signals').then(function(j){if(j.status==401)return login('Session expired');
                    view.innerHTML='<h2>Signals '+esc(j.data.date)+'</h2>'+table(['Code','Price','Change','Score'],
                      j.data.signals.map(function(s){return [esc(s.code),s.price.toFixed(2),pct(s.change_pct),s.score]}))});
                  if(route=='sectors')return call('/api/market/overview').then(function(j){var d=j.data;
                    view.innerHTML='<h2>Hot sectors</h2><p>S&amp;P 500: 5 days '+pct(d.market_pct_5d)+', 20 days '+pct(d.market_pct_20d)+'</p>'
                      +table(['Sector','5-day return'],d.hot_sectors.map(function(x){return [esc(x.name),pct(x.ret_5d)]}))});
                  call('/api/app/candidates?sort=composite&limit=50').then(function(j){if(j.status==401)return login('Session expired');
                    var c=j.data.candidates;view.innerHTML='<h2>Rank</h2><p>'+esc(j.data.update_time)+' UTC</p>'+(c.length?table(['#','Code','Price','Change','Composite'],
                      c.map(function(x){return [x.rank,esc(x.code),x.price.toFixed(2),pct(x.change_pct),x.composite_score.toFixed(2)]})):'<p>No stock meets the 4-star threshold today.</p>')})}
                window.addEventListener('hashchange',render);render();
                </script></body></html>
                """;
    }

    static String support(Api api, Map<String, Object> release) {
        return page("Support", "<h1>Support</h1>"
                + "<p>Market data here comes from this server's own data set, last bar " + esc(api.asOf()) + " ("
                + api.m.stocks.size() + " US stocks, " + api.m.etfs.size() + " ETFs, " + api.m.indices.size() + " indices).</p>"
                + "<h2>Account</h2><ul><li>Sign in with e-mail and password, or with a phone number and a 6-digit code.</li>"
                + "<li>Change your password under Settings; delete the account there too (alerts and subscription records go with it).</li></ul>"
                + "<h2>Subscription</h2><p>Checkout creates a pending subscription, but this server takes no payments, so none is ever approved.</p>"
                + "<h2>App version</h2><p>Latest release " + esc(release.get("version")) + ".</p>");
    }

    static String news(Map<String, Object> e) {
        return page(String.valueOf(e.get("title")), "<h1>" + esc(e.get("title")) + "</h1><p>" + esc(e.get("date"))
                + " · " + esc(e.get("code")) + "</p><p>" + esc(e.get("summary")) + "</p>");
    }

    static String approve(String id) {
        return page("Subscription " + id, "<h1>Subscription " + esc(id) + "</h1><p>This server has no payment provider, so the"
                + " subscription cannot be approved here and stays pending.</p>");
    }

    static String notFound() {
        return page("Not found", "<h1>Not found</h1>");
    }
}
