echo server
