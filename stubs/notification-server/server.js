// Replacement for the app's notification backend (it can't be had here): a real Socket.IO 4
// server at /socket.io/ and a small notifications API, keeping notifications in memory per token.
//   GET  /notifications   that token's notifications as {"data":{"items":[...]}}
//   POST /notifications   stores one for that token and emits `notifications:new` to its sockets
// Both take `Authorization: Bearer <token>`. Listens on 127.0.0.1 at env PORT (0: any free port)
// and prints `listening <port>`, then `connected <token>` and `disconnected <token>` per socket
// (`refused a socket with no token` for a refused one).
const http = require("http");
const crypto = require("crypto");
const { Server } = require("socket.io");

const notificationsByToken = new Map();

function bearerToken(header) {
  const match = /^Bearer (.+)$/.exec(header || "");
  return match ? match[1] : null;
}

function send(res, status, body) {
  res.writeHead(status, { "Content-Type": "application/json" });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, "http://localhost");
  if (url.pathname !== "/notifications") return send(res, 404, { error: "not found" });
  const token = bearerToken(req.headers.authorization);
  if (!token) return send(res, 401, { error: "unauthorized" });
  const items = notificationsByToken.get(token) || [];

  if (req.method === "GET") return send(res, 200, { data: { items } });
  if (req.method !== "POST") return send(res, 405, { error: "method not allowed" });

  let body = "";
  req.on("data", (chunk) => (body += chunk));
  req.on("end", () => {
    let fields;
    try {
      fields = JSON.parse(body || "{}");
    } catch (e) {
      return send(res, 400, { error: "body is not JSON" });
    }
    const item = {
      isRead: false,
      archivedAt: null,
      expiresAt: null,
      ...fields,
      id: crypto.randomUUID(),
      createdAt: new Date().toISOString(),
    };
    items.push(item);
    notificationsByToken.set(token, items);
    io.to(token).emit("notifications:new", item);
    send(res, 201, item);
  });
});

const io = new Server(server);

io.use((socket, next) => {
  const { auth, query, headers } = socket.handshake;
  const token = auth.token || query.token || bearerToken(headers.authorization);
  if (!token) {
    console.log("refused a socket with no token");
    return next(new Error("unauthorized"));
  }
  socket.data.token = token;
  next();
});

io.on("connection", (socket) => {
  const token = socket.data.token;
  socket.join(token);
  console.log(`connected ${token}`);
  socket.on("disconnect", () => console.log(`disconnected ${token}`));
});

server.listen(Number(process.env.PORT || 0), "127.0.0.1", () => {
  console.log(`listening ${server.address().port}`);
});
